/*
 * Holds one user's profile as seven public string fields, filled together by the full constructor
 * or left unset by the no-argument one; MainActivity routes on the stored privilege value.
 */
package com.valtetra.nilanjan.valtetra;

public class User
{
    public String uid;
    public String fullName;
    public String mobile;
    public String inst;
    public String dept;
    public String email;
    public String privilege;

    public User()
    {
        //Default Constructor
    }

    public User(String uid, String fullName, String mobile, String inst, String dept, String email, String privilege)
    {
        this.uid = uid;
        this.fullName = fullName;
        this.mobile = mobile;
        this.inst = inst;
        this.dept = dept;
        this.email = email;
        this.privilege=privilege;
    }
}
