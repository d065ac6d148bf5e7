/*
 * Mutable holder for one person's demographic details: name, care-of, date of birth, contact and
 * address parts. Every value is a free string with no format checks. Only getLanguage substitutes
 * a default; every other getter returns null until its setter runs.
 */
package co.pelnofen.asix_gms.rdservice.model;

public class RecordDetails
{

    private String name;
    private String careOf;
    private String district;
    /**
     * Kept as a plain string, so no date format or range is enforced here.
     */
    private String dateOfBirth;
    private String phone;
    private String email;
    private String language;
    private String village;
    private String houseNumber;
    private String city;
    private String address;
    private String state;
    /**
     * A plain string, so leading zeros and non-digit text are kept exactly as given.
     */
    private String pincode;

    public RecordDetails() {
    }

    public String getName() {
        return name;
    }

    public String getCareOf() {
        return careOf;
    }

    public String getDistrict() {
        return district;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    /**
     * A null or empty language is read back as "E". Example: setLanguage("") gives "E", and
     * setLanguage("06") gives "06".
     */
    public String getLanguage() {
        if (language==null || "".equals(language)) {
            return "E";
        }
        return language;
    }

    public String getVillage() {
        return village;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getState() {
        return state;
    }

    public String getPincode() {
        return pincode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCareOf(String careOf) {
        this.careOf = careOf;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVillage(String village) {
        this.village = village;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }
}
