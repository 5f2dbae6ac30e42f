/*
 * Builds the parameters and path for a user registration request. Its reply is parsed by
 * UserIdResponse. Required identity fields go in through setParams, and optional profile fields
 * are set directly on the public fields. validate checks length limits and then the phone and mail
 * formats. getParams sends only the non-empty fields, in a fixed order and under the exact key
 * spellings the server receives.
 */
package com.calnenex.osdk.request;

import com.calnenex.net.util.StringUtils;
import java.util.LinkedHashMap;

public final class RegisterUserRequest extends BaseRequest {
    private final static boolean ENABLE_VALIDATION = true;
    public String name;

    public String otherId;

    public String appId;

    public String appName;

    public String userOrgId;

    public String userOrgName;

    public String fullName;

    /**
     * sex, age, cardNo, mail, address and medicalType are not taken by setParams, so callers
     * assign them directly. Like every field here, each is sent only when it is non-empty.
     */
    public String sex;

    public String age;

    public String phone;

    public String cardNo;

    public String mail;

    public String address;

    public String medicalType;

    public String appTypeName;

    /**
     * Eight values must be non-empty: name, otherId, appId, appName, userOrgId, userOrgName,
     * appTypeName and fullName. Only phone may be empty. If any required value is empty, the
     * method returns false and changes no field. The checks run in a different order from the
     * parameter list, with appTypeName tested before fullName, but the outcome is the same.
     */
    private boolean setParams(String name, String otherId, String appId, String appName, String userOrgId,
                              String userOrgName, String phone, String fullName, String appTypeName) {
        boolean z2 = true;
        boolean z3 = StringUtils.isEmpty(name);
        if (!z3) {
            boolean z4 = StringUtils.isEmpty(otherId);
            if (!z4) {
                boolean z5 = StringUtils.isEmpty(appId);
                if (!z5) {
                    boolean z6 = StringUtils.isEmpty(appName);
                    if (!z6) {
                        boolean z7 = StringUtils.isEmpty(userOrgId);
                        if (!z7) {
                            boolean z8 = StringUtils.isEmpty(userOrgName);
                            if (!z8) {
                                boolean z9 = StringUtils.isEmpty(appTypeName);
                                if (!z9) {
                                    boolean z10 = StringUtils.isEmpty(fullName);
                                    if (!z10) {
                                        this.name = name;
                                        this.otherId = otherId;
                                        this.appId = appId;
                                        this.appName = appName;
                                        this.userOrgId = userOrgId;
                                        this.userOrgName = userOrgName;
                                        this.phone = phone;
                                        this.fullName = fullName;

                                        this.appTypeName = appTypeName;

                                        return z2;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * The first failing check returns false, and the later checks are not run. The length limits
     * passed are: name 50, otherId 45, appName 25, userOrgName 25, address 30, phone 11, fullName
     * 20, cardNo 19, medicalType 10 and mail 50. appId, userOrgId, appTypeName, sex and age get no
     * length check.
     */
    private boolean validate() {
        boolean b1 = StringUtils.hasInvalidLength(name, 50, true);
        if (b1) {
            return false;
        }

        b1 = StringUtils.hasInvalidLength(otherId, 45, true);
        if (b1) {
            return false;
        }

        b1 = StringUtils.hasInvalidLength(appName, 25, true);
        if (b1) {
            return false;
        }

        b1 = StringUtils.hasInvalidLength(userOrgName, 25, true);
        if (b1) {
            return false;
        }

        b1 = StringUtils.hasInvalidLength(address, 30, true);
        if (b1) {
            return false;
        }

        b1 = StringUtils.hasInvalidLength(phone, 11, true);
        if (b1) {
            return false;
        }

        b1 = StringUtils.hasInvalidLength(fullName, 20, true);
        if (b1) {
            return false;
        }

        b1 = StringUtils.hasInvalidLength(cardNo, 19, true);
        if (b1) {
            return false;
        }

        b1 = StringUtils.hasInvalidLength(medicalType, 10, true);
        if (b1) {
            return false;
        }

        b1 = StringUtils.hasInvalidLength(mail, 50, true);
        if (b1) {
            return false;
        }

        // The format checks run only after every length check has passed, and only on non-empty
        // values. An empty phone or mail is therefore accepted.
        if (!StringUtils.isEmpty(phone) && !StringUtils.isValidPhone(phone)) {
            return false;
        }

        if (!StringUtils.isEmpty(mail) && !StringUtils.isValidMail(mail)) {
            return false;
        }

        return true;
    }

    @Override
    public final LinkedHashMap getParams() {
        // Insertion order fixes the order on the wire: name, other_id, app_id, app_name, the two
        // org fields, full_name, sex, age, phone, card_no, mail, address, medical_type,
        // app_type_name.
        LinkedHashMap localLinkedHashMap = new LinkedHashMap();
        boolean b1 = StringUtils.isEmpty(this.name);
        if (!b1) {
            String str1 = this.name;
            localLinkedHashMap.put("name", str1);
        }
        b1 = StringUtils.isEmpty(this.otherId);
        if (!b1) {
            String str2 = this.otherId;
            localLinkedHashMap.put("other_id", str2);
        }
        b1 = StringUtils.isEmpty(this.appId);
        if (!b1) {
            String str3 = this.appId;
            localLinkedHashMap.put("app_id", str3);
        }

        b1 = StringUtils.isEmpty(this.appName);
        if (!b1) {
            String str4 = this.appName;
            localLinkedHashMap.put("app_name", str4);
        }
        b1 = StringUtils.isEmpty(this.userOrgId);

        if (!b1) {
            String str5 = this.userOrgId;
            // The two org keys are mixed case ("User_Org_Id", "User_Org_Name"), unlike the
            // lower-case keys around them. Changing their case changes what the server receives.
            localLinkedHashMap.put("User_Org_Id", str5);
        }
        b1 = StringUtils.isEmpty(this.userOrgName);

        if (!b1) {
            String str6 = this.userOrgName;
            localLinkedHashMap.put("User_Org_Name", str6);
        }
        b1 = StringUtils.isEmpty(this.fullName);
        if (!b1) {
            String str7 = this.fullName;
            localLinkedHashMap.put("full_name", str7);
        }
        b1 = StringUtils.isEmpty(this.sex);

        if (!b1) {
            String str8 = this.sex;
            localLinkedHashMap.put("sex", str8);
        }
        b1 = StringUtils.isEmpty(this.age);
        if (!b1) {
            String str9 = this.age;
            localLinkedHashMap.put("age", str9);
        }
        b1 = StringUtils.isEmpty(this.phone);
        if (!b1) {
            String str10 = this.phone;
            localLinkedHashMap.put("phone", str10);
        }
        b1 = StringUtils.isEmpty(this.cardNo);
        if (!b1) {
            String str11 = this.cardNo;
            localLinkedHashMap.put("card_no", str11);
        }

        b1 = StringUtils.isEmpty(this.mail);
        if (!b1) {
            String str12 = this.mail;
            localLinkedHashMap.put("mail", str12);
        }

        b1 = StringUtils.isEmpty(this.address);
        if (!b1) {
            String str13 = this.address;
            localLinkedHashMap.put("address", str13);
        }

        b1 = StringUtils.isEmpty(this.medicalType);
        if (!b1) {
            String str14 = this.medicalType;
            localLinkedHashMap.put("medical_type", str14);
        }
        b1 = StringUtils.isEmpty(this.appTypeName);

        if (!b1) {
            String str15 = this.appTypeName;
            localLinkedHashMap.put("app_type_name", str15);
        }

        return localLinkedHashMap;
    }


    @Override
    public final String getUrlPath() {
        // The path carries its own query string and is appended to a base url by
        // RequestSender.execute.
        return "/api/iphone/sdk/RegisterUser/?auth_code=AUTH_CODE_PLACEHOLDER";
    }
}
