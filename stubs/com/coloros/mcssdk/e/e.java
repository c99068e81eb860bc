// Stand-in for OPPO push's subscribe result, under the name the code uses.
package com.coloros.mcssdk.e;

public class e {
}
