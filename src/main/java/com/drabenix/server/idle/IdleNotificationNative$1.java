package com.drabenix.server.idle;

/*synthetic*/class IdleNotificationNative$1 
{

}
