package com.talderia.core.data

class AutoPrintData
