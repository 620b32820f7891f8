package com.jaldelor.android.core;

public final class R
{
}
