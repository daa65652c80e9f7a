package com.talderia.core.data

class NewsTypeBean
