package com.dortefen.xxzl.common;

import android.content.Context;
import android.content.Intent;

/**
 * Entrance of the web container: builds the Intent that opens a workspace in KolkieActivity.
 */
public class Kolkie {
    public static final String EXTRA_WORKSPACE = "kolkie_workspace";
    public static final String EXTRA_ARGS = "kolkie_args";

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private Context context;
        private String workspace;
        private String args;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder workspace(String workspace) {
            this.workspace = workspace;
            return this;
        }

        public Builder args(String args) {
            this.args = args;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(context, KolkieActivity.class);
            intent.putExtra(EXTRA_WORKSPACE, workspace);
            intent.putExtra(EXTRA_ARGS, args);
            return intent;
        }
    }
}
