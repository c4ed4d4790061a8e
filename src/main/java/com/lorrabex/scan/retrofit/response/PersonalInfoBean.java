/*
 * Holds a person's name and phone number, set once in the constructor, with no setters.
 */
package com.lorrabex.scan.retrofit.response;

public class PersonalInfoBean {

    private String name;
    private String phone;

    public PersonalInfoBean(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
