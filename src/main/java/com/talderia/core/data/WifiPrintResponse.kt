package com.talderia.core.data

class WifiPrintResponse
