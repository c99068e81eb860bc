/*
 * Plain data holder with public fields and no behavior; it nests an Extra.
 */
package com.rentafen.chat;

public class CardExtend {
    public Extra extra;
    public String  card_tip;
    public int has_video;
    public String msg_type;
}
