package com.common.gmacs.parse.contact;

/**
 * A member of a group talk, as the chat screen's user cache holds it.
 */
public class GroupMember {
}
