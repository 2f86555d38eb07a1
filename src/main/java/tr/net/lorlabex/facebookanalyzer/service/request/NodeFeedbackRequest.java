package tr.net.lorlabex.facebookanalyzer.service.request;

import tr.net.lorlabex.facebookanalyzer.model.PagingInfo;

public class NodeFeedbackRequest extends GraphQlRequest {

    public NodeFeedbackRequest(String accessToken, PagingInfo pagingInfo) {
        super(accessToken);
        this.query = buildNodeQuery(pagingInfo);
    }

    // Builds a GraphQL node query for comments and likers, paged 500 at a time
    private String buildNodeQuery(PagingInfo pagingInfo) {
        StringBuilder builder = new StringBuilder();

        // The first request addresses the node by objectId and wraps the fields in
        // feedback{...}. Later ones use feedbackId directly.
        final boolean isFirstRequest = pagingInfo.hasInitialCursor();

        builder.append("node(");
        builder.append(isFirstRequest ? pagingInfo.objectId : pagingInfo.feedbackId);
        builder.append("){");

        if (isFirstRequest) {
            builder.append("id,feedback{");
        }

        builder.append("id");

        // commentsCursor drives comments and likersCursor drives likers. no-cursor drops that
        // connection, and initial-cursor starts from the beginning without after().
        if (!"no-cursor".equals(pagingInfo.commentsCursor)) {
            builder.append(",comments");

            if (!"initial-cursor".equals(pagingInfo.commentsCursor)) {
                builder.append(".after(").append(pagingInfo.commentsCursor).append(")");
            }

            builder.append(".first(");
            builder.append(500);
            builder.append("){count,nodes{id,author{id,name}},page_info{start_cursor,end_cursor,has_previous_page,has_next_page}}");
        }

        if (!"no-cursor".equals(pagingInfo.likersCursor)) {
            builder.append(",likers");

            if (!"initial-cursor".equals(pagingInfo.likersCursor)) {
                builder.append(".after(").append(pagingInfo.likersCursor).append(")");
            }

            builder.append(".first(");
            builder.append(500);
            builder.append("){count,nodes{id,name},page_info{start_cursor,end_cursor,has_previous_page,has_next_page}}");
        }

        // Closes feedback{, e.g. a first query reads
        // node(X){id,feedback{id,comments.first(500){...},likers.first(500){...}}}.
        if (isFirstRequest) {
            builder.append("}");
        }

        builder.append("}");

        return builder.toString();

    }

}
