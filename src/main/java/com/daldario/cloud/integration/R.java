package com.daldario.cloud.integration;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int api_activeassist_cancelled = 0x7f12002b;
        public static final int api_activeassist_message = 0x7f12002c;
        public static final int api_activeassist_prompt = 0x7f12002d;
        public static final int api_activeassist_reboot = 0x7f12002e;
        public static final int api_chat_and_conjuction = 0x7f12002f;
        public static final int api_chat_are_typing = 0x7f120030;
        public static final int api_chat_close = 0x7f120031;
        public static final int api_chat_disconnected = 0x7f120032;
        public static final int api_chat_email = 0x7f120033;
        public static final int api_chat_email_transcript = 0x7f120034;
        public static final int api_chat_end = 0x7f120035;
        public static final int api_chat_ended = 0x7f120036;
        public static final int api_chat_is_typing = 0x7f120037;
        public static final int api_chat_minimize = 0x7f120038;
        public static final int api_chat_operator = 0x7f120039;
        public static final int api_chat_operator_ended = 0x7f12003a;
        public static final int api_chat_operators_busy = 0x7f12003b;
        public static final int api_chat_queue_position = 0x7f12003c;
        public static final int api_chat_required_error = 0x7f12003d;
        public static final int api_chat_required_label = 0x7f12003e;
        public static final int api_chat_send = 0x7f12003f;
        public static final int api_chat_send_message = 0x7f120040;
        public static final int api_chat_title = 0x7f120041;
        public static final int api_chat_unavailable_email = 0x7f120042;
        public static final int api_chat_visitor = 0x7f120043;
        public static final int api_chat_waiting_for_operator = 0x7f120044;
        public static final int api_email_error = 0x7f120045;
        public static final int api_email_invalid = 0x7f120046;
        public static final int api_email_transcript = 0x7f120047;
        public static final int api_generic_cancel = 0x7f120048;
        public static final int api_generic_network_failed = 0x7f120049;
        public static final int api_generic_no = 0x7f12004a;
        public static final int api_generic_ok = 0x7f12004b;
        public static final int api_generic_yes = 0x7f12004c;
        public static final int api_phone_error = 0x7f12004d;
        public static final int api_postchat_emailed = 0x7f12004e;
        public static final int api_postchat_intro = 0x7f12004f;
        public static final int api_postchat_submitted = 0x7f120050;
        public static final int api_postchat_submitted_and_emailed = 0x7f120051;
        public static final int api_prechat_intro = 0x7f120052;
        public static final int api_prechat_language = 0x7f120053;
        public static final int api_prechat_required = 0x7f120054;
        public static final int api_prechat_start = 0x7f120055;
        public static final int api_unavailable_emailed = 0x7f120056;
        public static final int api_unavailable_intro = 0x7f120057;
        public static final int api_unavailable_no_operators = 0x7f120058;
        public static final int api_unavailable_recapture = 0x7f120059;
        public static final int api_unsecure_message = 0x7f12005a;
        public static final int api_validation_error = 0x7f12005b;
        public static final int bc_no_internet_permission = 0x7f120066;
    }
}
