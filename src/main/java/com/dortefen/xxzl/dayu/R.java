package com.dortefen.xxzl.dayu;

public final class R {
}
