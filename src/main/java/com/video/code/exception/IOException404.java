package com.video.code.exception;

import java.io.IOException;

/** A failed fetch; carries the origin's http code, or -1 when built from a message. */
public class IOException404 extends IOException {
    private int code = -1;

    public IOException404(int code, String url) {
        super(code + ":" + url);
        this.code = code;
    }

    public IOException404(String message) {
        super(message);
    }

    public int getCode() {
        return code;
    }
}
