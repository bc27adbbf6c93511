// Stand-in for Fast Android Networking (not served here): the members this app calls.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
