/*
 * Field lengths and exclusive end offsets for a device-description record. Each END equals the
 * previous END plus that field's LENGTH, so a field occupies bytes END − LENGTH up to END − 1.
 */
package com.pelnofen.trustfinger.common;

public final class ProtocolConstants {

	/**
	 * These continue the chain after DEVICE_ID_END 102: resolution covers bytes 102–103, followed
	 * by one byte each for USB at 104, UART at 105 and SPI at 106.
	 */
	private static int RESOLUTION_LENGTH = 2;
	private static int RESOLUTION_END = 104;
	private static int USB_SUPPORTED_LENGTH = 1;
	private static int USB_SUPPORTED_END = 105;
	private static int UART_SUPPORTED_LENGTH = 1;
	private static int UART_SUPPORTED_END = 106;
	private static int SPI_SUPPORTED_LENGTH = 1;
	private static int SPI_SUPPORTED_END = 107;
	private static int DESCRIPTION_SIZE = 149;

	/**
	 * With no initializer this holds 0.
	 */
	private static int DESCRIPTION_OFFSET;
	private static int INFO_VERSION_LENGTH = 4;
	private static int INFO_VERSION_END = 4;
	private static int MANUFACTURER_LENGTH = 12;
	private static int MANUFACTURER_END = 16;
	private static int PRODUCT_NAME_LENGTH = 30;
	private static int PRODUCT_NAME_END = 46;
	private static int PRODUCT_MODEL_LENGTH = 12;
	private static int PRODUCT_MODEL_END = 58;
	private static int HW_VERSION_LENGTH = 2;
	private static int HW_VERSION_END = 60;
	private static int BOOT_VERSION_LENGTH = 4;
	private static int BOOT_VERSION_END = 64;
	private static int FW_VERSION_LENGTH = 4;
	private static int FW_VERSION_END = 68;
	/**
	 * Example: the serial number starts at 88 − 20 = 68, directly after the firmware version ends
	 * at 68, and runs to byte 87.
	 */
	private static int SERIAL_NUMBER_LENGTH = 20;
	private static int SERIAL_NUMBER_END = 88;
	private static int IMAGE_WIDTH_LENGTH = 2;
	private static int IMAGE_WIDTH_END = 90;
	private static int IMAGE_HEIGHT_LENGTH = 2;
	private static int IMAGE_HEIGHT_END = 92;
	private static int PRODUCTION_DATE_LENGTH = 8;
	private static int PRODUCTION_DATE_END = 100;
	private static int DEVICE_ID_LENGTH = 2;
	private static int DEVICE_ID_END = 102;

	private static int BUFFER_SIZE = 16384;

}
