package com.common.gmacs.core;

/**
 * SDK constants: errors, talk types, user sources and user types.
 */
public class Gmacs {

    public enum Error {
        ERROR_INVALID_PARAM(40001, "invalid param"),
        ERROR_MESSAGE_CONTENT_OVERFLOW(40002, "message content overflow"),
        ERROR_INVALID_LOCAL_PATH(40003, "invalid local path"),
        ERROR_NOT_LOGGED_IN(30001, "not logged in");

        private final int errorCode;
        private final String errorMessage;

        Error(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public enum TalkType {
        TALKTYPE_NORMAL(1), TALKTYPE_SYSTEM(2), TALKTYPE_OFFICIAL(3), TALKTYPE_POSTINGS(4), TALKTYPE_GROUP(5);

        private final int value;

        TalkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum UserSource {
        USERSOURCE_58(0), USERSOURCE_ANJUKEWEILIAO(10);

        private final int value;

        UserSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum UserType {
        USERTYPE_NORMAL(0);

        private final int value;

        UserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
