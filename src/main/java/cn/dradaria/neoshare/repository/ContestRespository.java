/*
 * Gives contest screens cancellable requests for awards, contest details, qualification checks,
 * vote lists and voting. Each public method wraps the DataCallback in a ContestResultCallback. A
 * private request method then builds the matching ApiRequest with that wrapper as its
 * ResultCallback and executes it. The public method attaches the returned request to the wrapper
 * and returns the wrapper. Requests are built only in the private methods, so a new contest call
 * follows the same public-plus-private pattern. INSTANCE is the single enum constant, and the enum
 * holds no state.
 */
package cn.dradaria.neoshare.repository;

import cn.dradaria.neoshare.contest.model.ContestAward;
import cn.dradaria.neoshare.discovery.model.Contest;
import cn.dradaria.neoshare.network.discovery.ContestAwardRequest;
import cn.dradaria.neoshare.network.discovery.MegagameContestRequest;
import cn.dradaria.neoshare.network.discovery.TagTokenRequest;
import cn.dradaria.neoshare.network.discovery.VoteRequest;
import cn.dradaria.neoshare.network.discovery.VoteResultRequest;
import cn.dradaria.neoshare.network.contest.VoteChildrenParser;
import cn.dradaria.neoshare.network.contest.VoteStatisticsParser;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.QualifyParser;

import java.util.List;

public enum ContestRespository {

    INSTANCE;

    public CancelableRequest getContestAwards(int contestId, int innerGroupId, int page, int pageSize,
                                              DataCallback<List<ContestAward>> callback) {
        ContestResultCallback<List<ContestAward>> resultCallback = new ContestResultCallback<>(callback);
        // innerGroupId, page and pageSize reach ContestAwardRequest unchanged; the result is a
        // plain list of awards.
        resultCallback.setRequest(requestContestAwards(contestId, innerGroupId, page, pageSize, resultCallback));
        return resultCallback;
    }

    public CancelableRequest getContestDetail(int contestId, DataCallback<ApiResponse<Contest>> callback) {
        ContestResultCallback<ApiResponse<Contest>> resultCallback = new ContestResultCallback<>(callback);
        // The callback gets the full ApiResponse for the contest, not just the Contest.
        resultCallback.setRequest(requestContestDetail(contestId, resultCallback));
        return resultCallback;
    }

    public CancelableRequest checkQualification(int contestId, DataCallback<QualifyParser> callback) {
        ContestResultCallback<QualifyParser> resultCallback = new ContestResultCallback<>(callback);
        // The qualification check is a TagTokenRequest, and the caller receives the QualifyParser
        // itself as the result.
        resultCallback.setRequest(requestQualificationCheck(contestId, resultCallback));
        return resultCallback;
    }

    public CancelableRequest getVotesData(int contestId, int voteId, int page, int pageSize,
                                          DataCallback<VoteChildrenParser> callback) {
        ContestResultCallback<VoteChildrenParser> resultCallback = new ContestResultCallback<>(callback);
        // Vote entries are fetched page by page through VoteRequest as a VoteChildrenParser.
        resultCallback.setRequest(requestVotesData(contestId, voteId, page, pageSize, resultCallback));
        return resultCallback;
    }

    public CancelableRequest doVoteRequest(int contestId, int voteId,
                                           DataCallback<VoteStatisticsParser> callback) {
        ContestResultCallback<VoteStatisticsParser> resultCallback = new ContestResultCallback<>(callback);
        // Casting a vote uses VoteResultRequest, and the reply is a VoteStatisticsParser.
        resultCallback.setRequest(requestDoVote(contestId, voteId, resultCallback));
        return resultCallback;
    }

    private ApiRequest<List<ContestAward>> requestContestAwards(int contestId, int innerGroupId, int page, int pageSize,
                                                                ResultCallback<List<ContestAward>> callback) {
        ApiRequest<List<ContestAward>> request = new ContestAwardRequest(contestId, innerGroupId, page, pageSize, callback);
        // execute has already been called by the time the public method attaches this request with
        // setRequest.
        request.execute();
        return request;
    }

    private ApiRequest<ApiResponse<Contest>> requestContestDetail(int contestId, ResultCallback<ApiResponse<Contest>> callback) {
        ApiRequest<ApiResponse<Contest>> request = new MegagameContestRequest(contestId, callback);
        request.execute();
        return request;
    }

    private ApiRequest<QualifyParser> requestQualificationCheck(int contestId, ResultCallback<QualifyParser> callback) {
        ApiRequest<QualifyParser> request = new TagTokenRequest(contestId, callback);
        request.execute();
        return request;
    }

    private ApiRequest<VoteChildrenParser> requestVotesData(int contestId, int voteId, int page, int pageSize,
                                                            ResultCallback<VoteChildrenParser> callback) {
        ApiRequest<VoteChildrenParser> request = new VoteRequest(contestId, voteId, page, pageSize, callback);
        request.execute();
        return request;
    }

    private ApiRequest<VoteStatisticsParser> requestDoVote(int contestId, int voteId,
                                                           ResultCallback<VoteStatisticsParser> callback) {
        ApiRequest<VoteStatisticsParser> request = new VoteResultRequest(contestId, voteId, callback);
        request.execute();
        return request;
    }

    /**
     * Forwards network success to notifySuccess and failure to onFailure, the same as the other
     * repositories' wrappers.
     */
    private class ContestResultCallback<T> extends RequestCallback<T> implements ResultCallback<T> {
        ContestResultCallback(DataCallback<T> dataCallback) {
            super(dataCallback);
        }

        @Override
        public void onSuccess(T response) {
            notifySuccess(response);
        }

        @Override
        public void onFail(NetworkException exception) {
            onFailure(exception);
        }
    }
}
