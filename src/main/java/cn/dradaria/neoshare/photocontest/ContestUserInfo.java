package cn.dradaria.neoshare.photocontest;

import java.io.Serializable;

/**
 * A photo contest entrant's registration: the identity code that the entrant registered with and
 * the contact details of the form (EditIdentityInfoActivity), as ContestUserInfoParser reads them.
 * Gender is 0 (not told), 1 (male) or 2 (female).
 */
public class ContestUserInfo implements Serializable {

    private static final long serialVersionUID = 4310229866183650911L;

    private String identityCode;
    private String name;
    private String email;
    private String qq;
    private String mobile;
    private String tel;
    private String address;
    private String zipCode;
    private String birthday;
    private int gender;
    private String province;

    public ContestUserInfo(String identityCode, String name, String email, String qq,
            String mobile, String tel, String address, String zipCode, String birthday,
            int gender, String province) {
        this.identityCode = identityCode;
        this.name = name;
        this.email = email;
        this.qq = qq;
        this.mobile = mobile;
        this.tel = tel;
        this.address = address;
        this.zipCode = zipCode;
        this.birthday = birthday;
        this.gender = gender;
        this.province = province;
    }

    public String getIdentityCode() {
        return identityCode;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getQq() {
        return qq;
    }

    public String getMobile() {
        return mobile;
    }

    /** The number the entrant's page shows: the mobile number that the form requires. */
    public String getPhone() {
        return mobile;
    }

    public String getTel() {
        return tel;
    }

    public String getAddress() {
        return address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    public String getProvince() {
        return province;
    }
}
