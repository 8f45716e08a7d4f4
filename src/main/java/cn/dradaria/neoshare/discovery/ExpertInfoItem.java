package cn.dradaria.neoshare.discovery;

/** A row of an expert's summary list (the expert's home keeps a list of them). */
public class ExpertInfoItem {
}
