package tr.net.lorlabex.facebookanalyzer.service.request;

import tr.net.lorlabex.facebookanalyzer.model.PagingInfo;

public class NodeFeedbackRequest extends GraphQlRequest {

    public NodeFeedbackRequest(String accessToken, PagingInfo pagingInfo) {
        super(accessToken);
        this.query = buildNodeQuery(pagingInfo);
    }

    // Builds a GraphQL node query for comments and likers, paged 500 at a time
    private String buildNodeQuery(PagingInfo result) {
        StringBuilder builder = new StringBuilder();

        // The first request addresses the node by previousUrl and wraps the fields in
        // feedback{...}. Later ones use nextUrl directly.
        final boolean isFirstRequest = result.hasInitialCursor();

        builder.append("node(");
        builder.append(isFirstRequest ? result.previousUrl : result.nextUrl);
        builder.append("){");

        if (isFirstRequest) {
            builder.append("id,feedback{");
        }

        builder.append("id");

        // endCursor drives comments and startCursor drives likers. no-cursor drops that
        // connection, and intial-cursor starts from the beginning without after().
        if (!"no-cursor".equals(result.endCursor)) {
            builder.append(",comments");

            if (!"intial-cursor".equals(result.endCursor)) {
                builder.append(".after(").append(result.endCursor).append(")");
            }

            builder.append(".first(");
            builder.append(500);
            builder.append("){count,nodes{id,author{id,name}},page_info{start_cursor,end_cursor,has_previous_page,has_next_page}}");
        }

        if (!"no-cursor".equals(result.startCursor)) {
            builder.append(",likers");

            if (!"intial-cursor".equals(result.startCursor)) {
                builder.append(".after(").append(result.startCursor).append(")");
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
