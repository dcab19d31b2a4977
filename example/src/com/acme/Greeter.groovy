package com.acme

class Greeter {
    String greet(String name) {
        "Hello, ${name}!"
    }
}
