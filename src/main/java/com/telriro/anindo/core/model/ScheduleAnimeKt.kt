package com.telriro.anindo.core.model
