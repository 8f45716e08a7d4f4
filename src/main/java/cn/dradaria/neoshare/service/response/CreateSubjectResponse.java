package cn.dradaria.neoshare.service.response;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;

/**
 * The answer to making a topic in a circle (circle/subject/create_subject): the new topic's id.
 */
public class CreateSubjectResponse extends JsonBaseParser {

    private String subjectId;

    @Override
    public void parseData(String data) {
        subjectId = data;
    }

    @Override
    public Object getParsedResult() {
        return subjectId;
    }
}
