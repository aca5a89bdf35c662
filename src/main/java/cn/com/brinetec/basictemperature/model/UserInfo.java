/*
 * Holds one user's profile in a single shared instance: callers get it through getInstance and
 * read or change the fields through plain getters and setters. Dates are kept as strings, and
 * lengths and body measures as int and float, with no validation on any setter. toString joins
 * most of the fields into one comma-separated line.
 */
package cn.com.brinetec.basictemperature.model;

public class UserInfo {

    /**
     * Named placeholder strings. No field in this class is set to them; every string field starts
     * as an empty string instead.
     */
    public static final String DEFAULT_NAME = "noUserName";
    public static final String DEFAULT_LAST_MENS_DATE = "noLastDate";
    public static final String DEFAULT_BIRTH = "noUserBirth";
    String nickName = "";
    String photoPath = "";//头像地址
    String lastMenstrualDate = "";//最近一次月经日
    String birth = "";//出生日期
    int menstrualLength = 0;//月经期长度
    int periodLength = 0;//生理期长度
    float height = 0.0f;//身高
    float weight = 0.0f;//体重

    //用户信息的单例对象(仅存在一个用户信息的对象)
    private static UserInfo mUserInfo;

    @Override
    public String toString() {
        // Joins seven fields in a fixed order with commas and no escaping, so a comma inside
        // nickName shifts every later column; photoPath is not included. Example: a fresh instance
        // gives ",,,0,0,0.0,0.0".
        return nickName + ","
                + lastMenstrualDate + ","
                + birth + ","
                + String.valueOf(menstrualLength) + ","
                + String.valueOf(periodLength) + ","
                + String.valueOf(height) + ","
                + String.valueOf(weight);
    }

    public static UserInfo getInstance() {
        // Creates the instance on the first call and returns that same object afterwards, so every
        // caller shares and mutates one profile.
        if (mUserInfo == null) {
            mUserInfo = new UserInfo();
        }
        return mUserInfo;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getLastMenstrualDate() {
        return lastMenstrualDate;
    }

    public void setLastMenstrualDate(String lastMenstrualDate) {
        this.lastMenstrualDate = lastMenstrualDate;
    }

    public int getMenstrualLength() {
        return menstrualLength;
    }

    public void setMenstrualLength(int menstrualLength) {
        this.menstrualLength = menstrualLength;
    }

    public int getPeriodLength() {
        return periodLength;
    }

    public void setPeriodLength(int periodLength) {
        this.periodLength = periodLength;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
