package com.daldario.cloud.integration.bold
