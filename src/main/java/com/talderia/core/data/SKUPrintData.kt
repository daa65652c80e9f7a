package com.talderia.core.data

class SKUPrintData
