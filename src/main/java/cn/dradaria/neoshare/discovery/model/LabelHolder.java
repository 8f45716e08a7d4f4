/*
 * Chooses the ILabel implementation for a display type once, at construction, and later feeds a
 * response body into that label.
 */
package cn.dradaria.neoshare.discovery.model;

/**
 * 标签持有器
 * 
 */
public class LabelHolder {

    private ILabel label;

    public LabelHolder(String dispType) {
        initWithDispType(dispType);
    }

    public void parseLabel(String body) {
        label.parse(body);
    }

    public ILabel getLabel() {
        return this.label;
    }

    /**
     * Compares with the literal first, so a null dispType is allowed and, like any unknown type,
     * falls back to a plain NeoLabel.
     */
    private void initWithDispType(String dispType) {
        if ("hot_tag".equals(dispType)) {
            label = new Tag();
        } else if ("hot_topic".equals(dispType)) {
            label = new Active();
        } else if ("activity".equals(dispType)) {
            label = new OfficialContest();
        } else {
            label = new NeoLabel();
        }
    }

}
