package com.drabenix.server.log;

/* package */ class LogManagerContextImpl$1 {
}
