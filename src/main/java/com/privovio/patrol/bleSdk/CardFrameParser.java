/*
 * Screens raw advertisement bytes for one of two five-byte markers at offsets 5 to 9, and reads
 * which of the two a frame carries from its last byte.
 */
package com.privovio.patrol.bleSdk;

class CardFrameParser {
    /***
     * 判断蓝牙扫描数据是否有效(第6至10字节为"KHST:"或"KHSS9")
     *
     * @param data：蓝牙扫描数据
     * @return: true有效,false无效
     */
    public static boolean isValidFrame(byte[] data) {
        // The length check runs first, and && stops there, so offsets 5 to 9 are read only when
        // they exist.
        return data != null && data.length >= 10 && (0x4B == (data[5] & 0xFF)) && (0x48 == (data[6] & 0xFF)) && (0x53 == (data[7] & 0xFF)) && (((0x54 == (data[8] & 0xFF)) && (0x3A == (data[9] & 0xFF))) || ((0x53 == (data[8] & 0xFF)) && (0x39 == (data[9] & 0xFF))));
    }

    /***
     * 判断蓝牙扫描数据第10个字节是否为0x39
     *
     * @param data：蓝牙扫描数据
     * @return: true是,false否
     */
    public static boolean hasFlag(byte[] data) {
        // Does not check the length. Callers call it only after isValidFrame has passed.
        return (data[9] & 0xFF) == 0x39;
    }
}
