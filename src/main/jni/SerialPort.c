/*
 * libserial_port_sp: the native half of com.printer.sdk.serial.SerialPort.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static const struct { jint rate; speed_t speed; } speeds[] = {
	{0, B0}, {50, B50}, {75, B75}, {110, B110}, {134, B134}, {150, B150}, {200, B200},
	{300, B300}, {600, B600}, {1200, B1200}, {1800, B1800}, {2400, B2400}, {4800, B4800},
	{9600, B9600}, {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200},
	{230400, B230400}, {460800, B460800}, {500000, B500000}, {576000, B576000},
	{921600, B921600}, {1000000, B1000000}, {1152000, B1152000}, {1500000, B1500000},
	{2000000, B2000000}, {2500000, B2500000}, {3000000, B3000000}, {3500000, B3500000},
	{4000000, B4000000},
};

/* 打开串口，设为原始模式；失败时返回 NULL */
JNIEXPORT jobject JNICALL Java_com_printer_sdk_serial_SerialPort_open(JNIEnv *env, jclass clazz,
		jstring path, jint baudrate, jint flags, jint ctsrts)
{
	size_t i = 0;
	while (i < sizeof(speeds) / sizeof(speeds[0]) && speeds[i].rate != baudrate) {
		i++;
	}
	if (i == sizeof(speeds) / sizeof(speeds[0])) {
		return NULL;
	}

	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(name, O_RDWR | flags);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0) {
		return NULL;
	}

	struct termios cfg;
	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speeds[i].speed);
	cfsetospeed(&cfg, speeds[i].speed);
	if (ctsrts) {
		cfg.c_cflag |= CRTSCTS;
	} else {
		cfg.c_cflag &= ~CRTSCTS;
	}
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}

	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
	jobject fileDescriptor = (*env)->NewObject(env, fdClass, init);
	if (fileDescriptor == NULL) {
		close(fd);
		return NULL;
	}
	(*env)->SetIntField(env, fileDescriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
	return fileDescriptor;
}

/* 关闭 mFd 中的串口；mFd 为 null（从未打开成功）时什么都不做 */
JNIEXPORT void JNICALL Java_com_printer_sdk_serial_SerialPort_close1(JNIEnv *env, jobject thiz)
{
	jclass portClass = (*env)->GetObjectClass(env, thiz);
	jobject fileDescriptor = (*env)->GetObjectField(env, thiz,
			(*env)->GetFieldID(env, portClass, "mFd", "Ljava/io/FileDescriptor;"));
	if (fileDescriptor == NULL) {
		return;
	}
	jfieldID fdField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fileDescriptor), "fd", "I");
	int fd = (*env)->GetIntField(env, fileDescriptor, fdField);
	if (fd >= 0) {
		close(fd);
		(*env)->SetIntField(env, fileDescriptor, fdField, -1);
	}
}
