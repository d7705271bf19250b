/*
 * Holds a course's name, semester, credit and slot as text; createCourse stores one keyed by
 * course ID, which is not a field here.
 */
package com.valtetra.nilanjan.valtetra;

public class Courses
{

    public String cname;
    public String sem;
    public String credit;
    public String slot;


    public Courses(String cname, String sem, String credit, String slot) {
        this.cname = cname;
        this.sem = sem;
        this.credit = credit;
        this.slot = slot;
    }

    public Courses()
    {

    }

}
