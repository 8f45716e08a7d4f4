package cn.dradaria.neoshare.message.model;

public class MessageItem {
}
