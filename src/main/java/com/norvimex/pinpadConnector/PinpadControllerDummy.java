package com.norvimex.pinpadConnector;

/**
 * Empty class with no members.
 */
public class  PinpadControllerDummy 
{
}
