/*
 * Requests one page of the contest list, sending page_index and page_size, and converts the
 * response body into a list of Contest with a fresh ContestListParser.
 */
package cn.dradaria.neoshare.network.discovery;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.network.contest.ContestListParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;

import java.util.List;

public class ContestListRequest extends ApiRequest  {
    public ContestListRequest(int pageIndex, int pageSize, ResultCallback<List<Contest>> callback) {
        super(ApiUrls.megagameListUrl(), callback);
        RequestParams params = new RequestParams();
        params.put("page_index", pageIndex);
        params.put("page_size", pageSize);
        setParams(params);
    }

    @Override
    protected Object parseResponse(String content) {
        return parseContests(content);
    }

    /**
     * parseResponse delegates here; the returned type matches the ResultCallback<List<Contest>>
     * passed to the constructor.
     */
    protected List<Contest> parseContests(String response) {
        ContestListParser parser = new ContestListParser();
        parser.onRawResponse(response);
        return parser.getContests();
    }
}
