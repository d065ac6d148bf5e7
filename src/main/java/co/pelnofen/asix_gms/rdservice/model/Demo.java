/*
 * Holds the data of a Demo element as a mutable bean: a language string plus three nested
 * attribute groups, Pi, Pa and Pfa, which the Demo only references. Every field starts null and is
 * filled through setters, and nothing here checks values or supplies defaults, so code that reads
 * a Demo must allow any group or attribute to be absent. Getters return the stored nested objects
 * themselves rather than copies, so editing a returned Pi, Pa or Pfa changes this Demo as well.
 */
package co.pelnofen.asix_gms.rdservice.model;

/** The Demo element of a PidOptions request: the language and the Pi, Pa and Pfa attributes. */
public class Demo {
    /**
     * Null until setLang is called; any string, including null, is stored unchecked.
     */
    private String lang;
    /**
     * A null group means the Demo carries no Pi attributes; Demo never creates a group on its own.
     */
    private Pi pi;
    private Pa pa;
    private Pfa pfa;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * Returns the same Pi instance that was stored, so a caller that changes its fields changes
     * this Demo.
     */
    public Pi getPi() {
        return pi;
    }

    /**
     * Keeps the reference passed in, so later changes made through the caller's Pi also show up
     * here; passing null drops the group.
     */
    public void setPi(Pi pi) {
        this.pi = pi;
    }

    public Pa getPa() {
        return pa;
    }

    public void setPa(Pa pa) {
        this.pa = pa;
    }

    public Pfa getPfa() {
        return pfa;
    }

    public void setPfa(Pfa pfa) {
        this.pfa = pfa;
    }

    /** Personal identity attributes. */
    public static class Pi {
        /**
         * Every Pi attribute except age is a String and stays null until its setter runs.
         */
        private String ms;
        private String mv;
        private String name;
        private String lname;
        private String lmv;
        private String gender;
        private String dob;
        private String dobt;
        /**
         * Boxed Integer rather than int, so a missing age stays null instead of reading as 0.
         */
        private Integer age;
        private String phone;
        private String email;

        public String getMs() {
            return ms;
        }

        public void setMs(String ms) {
            this.ms = ms;
        }

        public String getMv() {
            return mv;
        }

        public void setMv(String mv) {
            this.mv = mv;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLname() {
            return lname;
        }

        public void setLname(String lname) {
            this.lname = lname;
        }

        public String getLmv() {
            return lmv;
        }

        public void setLmv(String lmv) {
            this.lmv = lmv;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getDob() {
            return dob;
        }

        public void setDob(String dob) {
            this.dob = dob;
        }

        public String getDobt() {
            return dobt;
        }

        public void setDobt(String dobt) {
            this.dobt = dobt;
        }

        /**
         * Can return null; unboxing the result into an int without a check throws
         * NullPointerException.
         */
        public Integer getAge() {
            return age;
        }

        /**
         * Accepts null, which clears a previously set age.
         */
        public void setAge(Integer age) {
            this.age = age;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    /** Personal address attributes. */
    public static class Pa {
        /**
         * All Pa attributes are Strings that start null; Pa's ms is a separate field from the ms
         * in Pi and Pfa.
         */
        private String ms;
        private String co;
        private String house;
        private String street;
        private String lm;
        private String loc;
        private String vtc;
        private String subdist;
        private String dist;
        private String state;
        private String country;
        private String pc;
        private String po;

        public String getMs() {
            return ms;
        }

        public void setMs(String ms) {
            this.ms = ms;
        }

        public String getCo() {
            return co;
        }

        public void setCo(String co) {
            this.co = co;
        }

        public String getHouse() {
            return house;
        }

        public void setHouse(String house) {
            this.house = house;
        }

        public String getStreet() {
            return street;
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public String getLm() {
            return lm;
        }

        public void setLm(String lm) {
            this.lm = lm;
        }

        public String getLoc() {
            return loc;
        }

        public void setLoc(String loc) {
            this.loc = loc;
        }

        public String getVtc() {
            return vtc;
        }

        public void setVtc(String vtc) {
            this.vtc = vtc;
        }

        public String getSubdist() {
            return subdist;
        }

        public void setSubdist(String subdist) {
            this.subdist = subdist;
        }

        public String getDist() {
            return dist;
        }

        public void setDist(String dist) {
            this.dist = dist;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getPc() {
            return pc;
        }

        public void setPc(String pc) {
            this.pc = pc;
        }

        public String getPo() {
            return po;
        }

        public void setPo(String po) {
            this.po = po;
        }
    }

    /** Personal full-address attributes. */
    public static class Pfa {
        /**
         * All Pfa attributes are Strings that start null; ms, mv and lmv here are independent of
         * the same-named fields in Pi.
         */
        private String ms;
        private String mv;
        private String av;
        private String lav;
        private String lmv;

        public String getMs() {
            return ms;
        }

        public void setMs(String ms) {
            this.ms = ms;
        }

        public String getMv() {
            return mv;
        }

        public void setMv(String mv) {
            this.mv = mv;
        }

        public String getAv() {
            return av;
        }

        public void setAv(String av) {
            this.av = av;
        }

        public String getLav() {
            return lav;
        }

        public void setLav(String lav) {
            this.lav = lav;
        }

        public String getLmv() {
            return lmv;
        }

        public void setLmv(String lmv) {
            this.lmv = lmv;
        }
    }
}
