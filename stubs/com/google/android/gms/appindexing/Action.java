/* Stand-in for App Indexing's Action (Play services are not available here): just the members this app calls. */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    final String type;
    final Thing object;
    final String actionStatus;

    Action(String type, Thing object, String actionStatus) {
        this.type = type;
        this.object = object;
        this.actionStatus = actionStatus;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        Thing object = new Thing.Builder().setName(name).setUrl(appUri != null ? appUri : webUrl).build();
        return new Builder(type).setObject(object).build();
    }

    public static class Builder {
        private final String type;
        private Thing object;
        private String actionStatus;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            this.actionStatus = actionStatus;
            return this;
        }

        public Action build() {
            return new Action(type, object, actionStatus);
        }
    }
}
