/*
 * Holds a delivery address: a consignee, a phone, a province/city/district hierarchy stored as
 * code and name pairs, and a free-text detail line. Besides the empty constructor, a copy
 * constructor gives a separate instance, so setters called on the copy leave the source unchanged.
 */
package cn.dradaria.neoshare.profile.model;

public class Address {

    private String provinceCode;
    private String provinceName;
    private String cityCode;
    private String cityName;
    private String districtCode;
    private String districtName;
    private String detailAddress;
    private String consignee;
    private String phone;

    public Address() {
    }

    /**
     * Copies all nine fields one by one. String values are immutable, so sharing the references is
     * enough to make the copy independent. A null argument is accepted and yields an address with
     * every field null, the same result as the empty constructor.
     */
    public Address(Address other) {

        // Without this guard a null source would throw NullPointerException on the first getter
        // call.
        if (other != null) {
            consignee = other.getConsignee();
            phone = other.getPhone();
            provinceCode = other.getProvinceCode();
            provinceName = other.getProvinceName();
            cityCode = other.getCityCode();
            cityName = other.getCityName();
            districtCode = other.getDistrictCode();
            districtName = other.getDistrictName();
            detailAddress = other.getDetailAddress();
        }
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getConsignee() {
        return consignee;
    }

    public void setConsignee(String consignee) {
        this.consignee = consignee;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // Prints all nine fields with consignee and phone first, which differs from declaration
        // order. Null fields print as the word null.
        return "Address{" +
                "consignee='" + consignee + '\'' +
                ", phone='" + phone + '\'' +
                ", provinceCode='" + provinceCode + '\'' +
                ", provinceName='" + provinceName + '\'' +
                ", cityCode='" + cityCode + '\'' +
                ", cityName='" + cityName + '\'' +
                ", districtCode='" + districtCode + '\'' +
                ", districtName='" + districtName + '\'' +
                ", detailAddress='" + detailAddress + '\'' +
                '}';
    }
}
