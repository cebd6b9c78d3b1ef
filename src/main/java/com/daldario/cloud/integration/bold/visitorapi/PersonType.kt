package com.daldario.cloud.integration.bold.visitorapi

/** Who a chat participant is. */
enum class PersonType {
    Visitor,
    Operator,
    System
}
