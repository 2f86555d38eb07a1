/*
 * Serializable record of a lost count and a gained count tagged with a list type, filled through
 * the constructor or the setters.
 */
package tr.net.lorlabex.facebookanalyzer.model;

import java.io.Serializable;

public class FriendDifference implements Serializable {
    /**
     * Boxed Integer, so either count can be null and then prints as "null" in toString.
     */
    private Integer lostDif;
    private Integer gainedDif;
    private String listType;

    public FriendDifference(Integer lostDif, Integer gainedDif, String listType) {
        this.lostDif = lostDif;
        this.gainedDif = gainedDif;
        this.listType = listType;
    }

    public FriendDifference() {
    }

    public String getListType() {
        return listType;
    }
    public void setListType(String listType) {
        this.listType = listType;
    }
    public Integer getLostDif() {
        return lostDif;
    }

    public void setLostDif(Integer lostDif) {
        this.lostDif = lostDif;
    }

    public Integer getGainedDif() {
        return gainedDif;
    }

    public void setGainedDif(Integer gainedDif) {
        this.gainedDif = gainedDif;
    }

    /**
     * For example, counts 2 and 5 print as "Lost Dif: 2, Gained Dif: 5".
     */
    @Override
    public String toString() {
        // Leaves out the list type, so two lists with equal counts print the same.
        return "Lost Dif: " + lostDif + ", Gained Dif: " + gainedDif;
    }
}
