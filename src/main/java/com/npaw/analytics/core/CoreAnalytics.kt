package com.npaw.analytics.core
