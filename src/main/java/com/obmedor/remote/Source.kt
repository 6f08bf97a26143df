package com.obmedor.remote
