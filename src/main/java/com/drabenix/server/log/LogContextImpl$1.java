package com.drabenix.server.log;

/* package */ class LogContextImpl$1 {
}
