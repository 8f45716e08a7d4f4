package cn.dradaria.neoshare.message.model;

/**
 * What decides whether a letter may be sent to a user: silence and blacklist flags of both sides,
 * the white-user flag, the follow relation, and whether a letter costs coins (deduct), its price
 * and the sender's balance.
 */
public class UserRelation {

    private int whiteUser;
    private int silence;
    private int silenceDest;
    private int onBlackList;
    private int onBlackListDest;
    private int relation;
    private int balance;
    private int deduct;
    private int price;

    public int getWhiteUser() {
        return whiteUser;
    }

    public void setWhiteUser(int whiteUser) {
        this.whiteUser = whiteUser;
    }

    public int getSilence() {
        return silence;
    }

    public void setSilence(int silence) {
        this.silence = silence;
    }

    public int getSilenceDest() {
        return silenceDest;
    }

    public void setSilenceDest(int silenceDest) {
        this.silenceDest = silenceDest;
    }

    public int getOnBlackList() {
        return onBlackList;
    }

    public void setOnBlackList(int onBlackList) {
        this.onBlackList = onBlackList;
    }

    public int getOnBlackListDest() {
        return onBlackListDest;
    }

    public void setOnBlackListDest(int onBlackListDest) {
        this.onBlackListDest = onBlackListDest;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getDeduct() {
        return deduct;
    }

    public void setDeduct(int deduct) {
        this.deduct = deduct;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return "UserRelation{relation=" + relation + ", silence=" + silence + ", silenceDest=" + silenceDest
                + ", onBlackList=" + onBlackList + ", onBlackListDest=" + onBlackListDest + ", whiteUser=" + whiteUser
                + ", deduct=" + deduct + ", price=" + price + ", balance=" + balance + '}';
    }
}
