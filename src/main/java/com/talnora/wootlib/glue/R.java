package com.talnora.wootlib.glue;

public final class R {
	private R(){}
}
