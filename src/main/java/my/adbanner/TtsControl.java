package my.adbanner;

/** Holds the code of the request that last stopped speech, so only a matching request resumes it. */
class TtsControl {
	static int stopCode;
}
