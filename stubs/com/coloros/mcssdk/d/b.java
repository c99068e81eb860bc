// Stand-in for OPPO push's register callback, under the names the code uses.
package com.coloros.mcssdk.d;

import com.coloros.mcssdk.e.e;

import java.util.List;

public interface b {
    void d(int code, String registerId);

    void j(int code);

    void a(int code, List<e> results);

    void b(int code, List<e> results);

    void c(int code, List<e> results);

    void d(int code, List<e> results);

    void e(int code, List<e> results);

    void f(int code, List<e> results);

    void g(int code, List<e> results);

    void h(int code, List<e> results);

    void i(int code, List<e> results);

    void f(int code, int status);

    void g(int code, int status);

    void e(int code, String result);
}
