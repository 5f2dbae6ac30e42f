package com.calnenex.osdk;

/**
 * The user a host app registers. userName, openId and realName are required; weight, age and
 * height must not be negative.
 */
public class UserInfo {
    public enum SEX {
        MALE("1"),
        FEMALE("2");

        public final String string;

        SEX(String string) {
            this.string = string;
        }
    }

    public int weight;
    public int age;
    public int height;
    public SEX sex;
    public String phone;
    public String userName;
    public String openId;
    public String realName;
    public String addr;
    public String cid;
    public String email;
    public String medicalHistory;
}
