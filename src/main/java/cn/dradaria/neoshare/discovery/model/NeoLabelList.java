/*
 * Serializable holder for a named, typed group of labels; labels starts as an empty list, not
 * null.
 */
package cn.dradaria.neoshare.discovery.model;

import java.io.Serializable;
import java.util.ArrayList;

public class NeoLabelList implements Serializable {

    private static final long serialVersionUID = 8548578151755809547L;
	public int id;
    public String name;
    public String type;
    public ArrayList<NeoLabel> labels = new ArrayList<NeoLabel>();
}
