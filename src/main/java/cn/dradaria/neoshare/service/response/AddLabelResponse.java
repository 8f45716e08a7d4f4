package cn.dradaria.neoshare.service.response;

import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

/**
 * The answer to making a label of the user's own: the label, with the id the server gave it.
 */
public class AddLabelResponse extends JsonBaseParser {

    private NeoLabel label;

    @Override
    public void parseData(String data) {
        label = new NeoLabel();
        label.parse(data);
    }

    @Override
    public Object getParsedResult() {
        return label;
    }
}
