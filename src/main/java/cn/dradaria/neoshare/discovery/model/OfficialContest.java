/*
 * A NeoLabel subtype that adds no fields or behaviour and only forwards constructors.
 */
package cn.dradaria.neoshare.discovery.model;

public class OfficialContest extends NeoLabel {

    public OfficialContest() {
        
    }
    
    public OfficialContest(int id, String name) {
        super(id,name);
    }
}
