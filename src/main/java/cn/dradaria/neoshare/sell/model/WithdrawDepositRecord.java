/*
 * Holds one withdrawal record. Only id, applyDate, withdrawDepositMoney, status and reason have
 * getters; the other fields are write-only apart from toString. WithdrawDepositRecordAdapter
 * parses applyDate as a long, shows the money and the status, and shows reason in a dialog when
 * status is -1.
 */
package cn.dradaria.neoshare.sell.model;

public class WithdrawDepositRecord {
  /**
   * WithdrawDepositRecordAdapter.getLastId returns this id for the last loaded record.
   */
  private int id;
  /**
   * Kept as text, but the adapter parses it with Long.parseLong, so it must hold a decimal long.
   */
  private String applyDate;
  private float withdrawDepositMoney;
  private String userId;
  private String withdrawalAccountType;
  private double rate;
  private double rateMoney;
  private String operatorId;
  private String operatorName;
  /**
   * Shown in the fail-reason dialog, and only for records whose status is -1.
   */
  private String reason;
  private String version;
  private String withdrawalOpenId;
  private String withdrawalNickName;
  /**
   * Starts at -100, outside the -2 to 3 range the adapter labels, so a record whose status is
   * never set shows an empty status.
   */
  private int status = -100;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getApplyDate() {
    return applyDate;
  }

  public void setApplyDate(String applyDate) {
    this.applyDate = applyDate;
  }

  public float getWithdrawDepositMoney() {
    return withdrawDepositMoney;
  }

  public void setWithdrawDepositMoney(float withdrawDepositMoney) {
    this.withdrawDepositMoney = withdrawDepositMoney;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setWithdrawalAccountType(String withdrawalAccountType) {
    this.withdrawalAccountType = withdrawalAccountType;
  }

  public void setRate(double rate) {
    this.rate = rate;
  }

  public void setRateMoney(double rateMoney) {
    this.rateMoney = rateMoney;
  }

  public void setOperatorId(String operatorId) {
    this.operatorId = operatorId;
  }

  public void setOperatorName(String operatorName) {
    this.operatorName = operatorName;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setWithdrawalOpenId(String withdrawalOpenId) {
    this.withdrawalOpenId = withdrawalOpenId;
  }

  public void setWithdrawalNickName(String withdrawalNickName) {
    this.withdrawalNickName = withdrawalNickName;
  }

  /**
   * Prints all fourteen fields. The adapter logs this string for every non-null record it binds.
   */
  @Override public String toString() {
    return "WithdrawDepositRecord{" +
        "id=" + id +
        ", applyDate='" + applyDate + '\'' +
        ", withdrawDepositMoney=" + withdrawDepositMoney +
        ", status=" + status +
        ", userId='" + userId + '\'' +
        ", withdrawalAccountType='" + withdrawalAccountType + '\'' +
        ", rate=" + rate +
        ", rateMoney=" + rateMoney +
        ", getOperatorId='" + operatorId + '\'' +
        ", operatorName='" + operatorName + '\'' +
        ", reason='" + reason + '\'' +
        ", version='" + version + '\'' +
        ", withdrawalOpenId='" + withdrawalOpenId + '\'' +
        ", withdrawalNickName='" + withdrawalNickName + '\'' +
        '}';
  }
}
