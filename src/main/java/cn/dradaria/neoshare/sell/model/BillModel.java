/*
 * Holds one monthly income bill: an id, the year and month it covers, and the income amount, with
 * getters, setters and a toString that prints all four fields.
 */
package cn.dradaria.neoshare.sell.model;

public class BillModel {

  private String id;
  private int year;
  private int month;
  /**
   * IncomeAdapter uses the sign of this value to choose the "+" or "-" prefix of a row's amount.
   */
  private double income;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public int getYear() {
    return year;
  }

  public void setYear(int year) {
    this.year = year;
  }

  public int getMonth() {
    return month;
  }

  public void setMonth(int month) {
    this.month = month;
  }

  public double getIncome() {
    return income;
  }

  public void setIncome(double income) {
    this.income = income;
  }

  @Override public String toString() {
    return "BillModel{" +
        "id='" + id + '\'' +
        ", year=" + year +
        ", month=" + month +
        ", income=" + income +
        '}';
  }
}
