package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

/**
 * Stand-in for the Tencent place search SDK (not served): what to search for (a keyword), where
 * (a circle round a point) and which page of the answer.
 */
public class SearchParam {
    String keyword;
    Nearby boundary;
    int pageIndex = 1;
    int pageSize = 10;

    public SearchParam boundary(Nearby nearby) {
        this.boundary = nearby;
        return this;
    }

    public SearchParam keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public SearchParam page_index(int index) {
        this.pageIndex = index;
        return this;
    }

    public SearchParam page_size(int size) {
        this.pageSize = size;
        return this;
    }

    /**
     * The query string of the search service: keyword, boundary=nearby(lat,lng,radius), page.
     */
    public String toQuery() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("keyword=").append(java.net.URLEncoder.encode(keyword == null ? "" : keyword, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (boundary != null && boundary.point != null) {
            sb.append("&boundary=nearby(").append(boundary.point.lat).append(',')
                    .append(boundary.point.lng).append(',').append(boundary.radius).append(')');
        }
        sb.append("&page_index=").append(pageIndex).append("&page_size=").append(pageSize);
        return sb.toString();
    }

    public static class Nearby {
        Location point;
        int radius = 1000;

        public Nearby point(Location point) {
            this.point = point;
            return this;
        }

        public Nearby r(int radius) {
            this.radius = radius;
            return this;
        }
    }
}
