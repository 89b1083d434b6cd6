package com.landicorp.robert.audiodriver;

public final class R {
}
