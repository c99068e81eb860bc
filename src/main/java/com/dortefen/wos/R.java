package com.dortefen.wos;

public final class R {
}
