// Stand-in for the Facebook SDK's GraphResponse (the SDK is not served for this build).
package com.facebook;

public class GraphResponse {
}
