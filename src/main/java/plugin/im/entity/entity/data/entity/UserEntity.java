/*
 * Holds one user as Gson parses it from the user JSON, and the pages edit it through the setters.
 * id and gender have no setters, so only the JSON sets them.
 */
package plugin.im.entity.entity.data.entity;

/**
 * 用户信息，字段名与接口参数相同
 */
public class UserEntity {
    /**
     * String fields absent from the JSON stay null, and absent numbers stay 0.
     */
    private String id, name, portrait, interest, salary, city, work;
    private int height, gender;   //gender: 1 男，2 女

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getSalary() {
        return salary;
    }

    public void setSalary(String salary) {
        this.salary = salary;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGender() {
        return gender;
    }

    public String getGenderString() {
        // Any other gender value, including the default 0, gives an empty string.
        return gender == 1 ? "男" : gender == 2 ? "女" : "";
    }
}
