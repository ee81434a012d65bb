package com.bridano.sdkandroid.core;

import java.io.Serializable;

/**
 * Store user profile info
 */
public class UserProfile implements Serializable {

    public enum Gender{
        MALE, FEMALE, UNDEFINED
    }

    private Gender gender;
    private String birthYear;
    private String userAppId;
    private String userId;

    /**
     * Constructor
     */
    public UserProfile() {
        // Defaults keep every getter non-null until a setter is passed null.
        this.gender = Gender.UNDEFINED;
        this.birthYear = "";
        this.userAppId = "";
        this.userId = "";
    }

    /**
     * Gets the user birth year
     */
    public String getBirthYear() {
        return birthYear;
    }

    /**
     * Sets the user birth year
     */
    public void setBirthYear(String value) {
        this.birthYear = value;
    }

    /**
     * Gets the user id in the client application structure
     */
    public String getUserAppId() {
        return this.userAppId;
    }

    /**
     * Sets the user id in the client application structure
     */
    public void setUserAppId(String value) {
        this.userAppId = value;
    }

    /**
     * Gets the user id
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * Sets the user id
     */
    public void setUserId(String value) {
        this.userId = value;
    }

    /**
     * Gets the user gender
     */
    public Gender getGender() { return  this.gender; }

    /**
     * Sets the user gender
     */
    public void setGender(String value) {

        // Value must not be null. Only these two exact strings are recognised; any other value,
        // including other casing, becomes UNDEFINED.
        if (value.equals("VC_USER_GENDER_FEMALE")) {
            this.gender = Gender.FEMALE;
        }  else if (value.equals("VC_USER_GENDER_MALE")) {
            this.gender = Gender.MALE;
        } else {
            this.gender = Gender.UNDEFINED;
        }
    }
}
