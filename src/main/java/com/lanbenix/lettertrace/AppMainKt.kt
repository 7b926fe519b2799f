package com.lanbenix.lettertrace
